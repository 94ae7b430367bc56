/*
 * Generates the ORMLite table configuration file for the viewer's persisted entity classes when
 * run as a standalone program. The main method passes the fixed class array to the inherited
 * writeConfigFile, which writes the configuration under the name ormlite_config.txt.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import mx.org.cydemex.gaceta.library.operation.FolioArchive;
import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.library.operation.FolioUpdate;
import mx.org.cydemex.gaceta.library.operation.SectionDownload;
import mx.org.cydemex.gaceta.library.operation.SectionUpdate;
import mx.org.cydemex.gaceta.library.preview.FolioPreviewRecord;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.OtherFolioPart;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.model.Subscription;

/**
 * Utility class to write the ORMLite configuration file.
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Each class in this array gets an entry in the generated file, and an entity missing from it
     * gets none.
     */
    private static final Class<?>[] CLASSES = new Class[] {
            FolioPreviewRecord.class,
            Folio.class,
            Article.class,
            Section.class,
            OtherFolioPart.class,
            SectionDownload.class,
            FolioDownload.class,
            FolioUpdate.class,
            FolioArchive.class,
            SectionUpdate.class,
            Subscription.class
    };

    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", CLASSES);
    }

}
