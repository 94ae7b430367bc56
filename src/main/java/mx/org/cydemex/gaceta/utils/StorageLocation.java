package mx.org.cydemex.gaceta.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;

/**
 * Represent an observable storage unit such as a local dir, mounted dir or
 * removable volume.
 * <p/>
 * This object should be used as a data object and its properties every time
 * a storage location is needed to be represented.
 * <p/>
 * Instances are created through {@link StorageLocationFactory}.
 */
public class StorageLocation {

	private final File _file;

	private final boolean _isInternal;

	private String _volumeId = null;

	private Long _totalBytes = null;

	@Inject
	StorageUtils _storageUtils;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Create a new instance of Storage container.
	 *
	 * @param baseDir Base directory to use
	 */
	StorageLocation(File baseDir) throws IOException {
		// Fields are injected before anything else, because _fileUtils is needed below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if (baseDir == null) {
			throw new NullPointerException("file must not be null");
		}

		_file = baseDir;
		// Only the app's external files dir is treated as internal. Every other base dir receives
		// volume marker files.
		_isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

		/**
		 * Create the base dir
		 */
		_fileUtils.ensureDirExists(_file);

		if (!_isInternal) {

			/**
			 * This section ensures that the .volumeid and .nomedia files exist
			 */
			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
			// A readable, non-null first line in .volumeid is reused as the id. Otherwise a new
			// random UUID is written.
			boolean hasVolumeId = volumeIdFile.exists();

			if (hasVolumeId) {
				try {
					String volumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
					hasVolumeId = volumeId != null;
					if (hasVolumeId) {
						_volumeId = volumeId;
					}
				} catch (IOException e) {
					hasVolumeId = false;
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
				}
			}
			if (!hasVolumeId) {
				String volumeId = UUID.randomUUID().toString();
				try {
					_fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = volumeId;
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// A failed write is rethrown, so no location is created without a persisted
					// volume id.
					throw e;
				}
			}

			// .nomedia is created only when it is missing. A failure to create it is rethrown.
			File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
			if (!noMediaFile.exists()) {
				try {
					_fileUtils.touch(noMediaFile);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw e;
				}
			}
		} else {
			// Every internal location shares the fixed id "internal".
			_volumeId = "internal";
		}
	}

	/**
	 * Creates new instance of {@code StorageLocation} and works as fake
	 * location to represent a physical storage unit that is currently unavailable
	 *
	 * @param volumeUid   volumeId of the location
	 * @param storageSize Associated total size in bytes of the storage unit
	 */
	StorageLocation(String volumeUid, long storageSize) {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		this._volumeId = volumeUid;
		this._totalBytes = storageSize;
		this._isInternal = false;
		this._file = null;
	}

	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}

	public String getVolumeId() {
		return _volumeId;
	}

	/**
	 * The size is computed once and then cached. A location with no file reports 0.
	 */
	public long getTotalBytes() {
		if (_totalBytes == null) {
			_totalBytes = _file == null ? 0 : _file.getTotalSpace();
		}
		return _totalBytes;
	}

	public long getFreeBytes() {
		if (_file == null) {
			return 0;
		} else {
			return _file.getUsableSpace();
		}
	}

	/**
	 * Warning! This method may return null if this location can't be used
	 *
	 * @return the base directory, or null
	 */
	public File getFile() {
		return _file;
	}

	public boolean isInternal() {
		return _isInternal;
	}

	@Override
	public int hashCode() {
		// Identity is the file and volume id together, which keeps this consistent with equals.
		return Objects.hashCode(_file, _volumeId);
	}

	@Override
	public boolean equals(Object object) {

		if (object instanceof StorageLocation) {
			final StorageLocation other = (StorageLocation) object;
			return Objects.equal(_file, other._file)
					&& Objects.equal(_volumeId, other._volumeId);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("file", _file)
				.add("volumedId", _volumeId)
				.toString();
	}
}
