/*
 * Maps one cached preview image to a database row through ORMLite. The id is generated, and width,
 * height, folioId and orientation together form a unique combination, so at most one row can exist
 * for each size, folio and orientation.
 */
package mx.org.cydemex.gaceta.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import mx.org.cydemex.gaceta.model.Orientation;

@DatabaseTable
public class FolioPreviewRecord {
    @DatabaseField(generatedId = true)
    protected int _id;

    @DatabaseField(columnName="width", uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(columnName="height", uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(columnName="folioId", uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(columnName="orientation", uniqueCombo = true)
    protected Orientation orientation = null;

    @DatabaseField(columnName="version")
    protected int version = 0;

    /**
     * The File object is stored as serialized bytes rather than as a path column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite needs this no-argument constructor to create instances when it reads rows.
     */
    FolioPreviewRecord() {}
}
