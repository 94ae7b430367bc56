/*
 * Creates or upgrades the SQLite library database through ORMLite. A new database gets one table
 * per class in CLASSES. An older one is first passed to UpgradeHelper, and then any table still
 * missing is created, so CLASSES decides which tables must exist after either path. The static
 * block registers the part and operation persisters when the class loads, before any table is
 * described. A SQLException in either path is logged and rethrown unchecked, so the open fails.
 */
package mx.org.cydemex.gaceta.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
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
import mx.org.cydemex.gaceta.persistence.datatypes.FolioPartType;
import mx.org.cydemex.gaceta.persistence.datatypes.OperationType;

/**
 * Opens the library's database, creating its tables or upgrading them to the current version.
 * Built by OpenHelperManager; the module injects it afterwards, before the database is first
 * opened.
 */
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "library.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion and this value as newVersion.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Every stored class, as listed in ViewerDatabaseConfigUtil.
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

    static {
        // Fields that reference parts or operations are stored as the referenced row's id.
        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton(), OperationType.getSingleton());
    }

    /**
     * Must be set before the database is first opened, because onUpgrade uses it without a null
     * check.
     */
    @Inject UpgradeHelper _upgradeHelper;

    public ApplicationOpenHelper(Context context) {
        // The null cursor factory leaves cursor creation to SQLite's default.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> clazz : CLASSES) {
                // Plain createTable is enough because onCreate runs only on a database with no
                // stored version; it would throw if a table already existed.
                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not create the database");
            // Rethrown unchecked because this callback's signature cannot throw SQLException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tables that the upgrade dropped, or that never existed, are created afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Runs before the loop so that any table it drops is rebuilt, empty, with the current
        // schema.
        _upgradeHelper.upgradeDatabase(db, oldVersion, newVersion);
        try {
            for (Class<?> clazz : CLASSES) {
                // IfNotExists keeps the tables the upgrade migrated in place, along with their
                // rows.
                TableUtils.createTableIfNotExists(connectionSource, clazz);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not upgrade the database");
            throw new RuntimeException(e);
        }
    }
}
