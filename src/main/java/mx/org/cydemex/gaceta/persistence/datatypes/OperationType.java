/*
 * Maps an Operation field to a string column for ORMLite and back. Writing stores the operation's
 * id, but only for operations that also implement Persistable; everything else, null included,
 * becomes SQL NULL. Reading takes the column as a string and probes the SectionDownload,
 * SectionUpdate, FolioDownload and FolioUpdate DAOs in that order, returning the first hit or
 * null. A single instance is created in the static block and shared through getSingleton.
 */
package mx.org.cydemex.gaceta.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import mx.org.cydemex.gaceta.library.operation.FolioDownload;
import mx.org.cydemex.gaceta.library.operation.FolioUpdate;
import mx.org.cydemex.gaceta.library.operation.Operation;
import mx.org.cydemex.gaceta.library.operation.SectionDownload;
import mx.org.cydemex.gaceta.library.operation.SectionUpdate;
import mx.org.cydemex.gaceta.persistence.Persistable;

/**
 * Extension to ORMLite that can persist references to
 * {@link Operation} objects.
 * 
 */
public class OperationType 
	extends BaseDataType 
{
	//
	// CONSTANTS
	//
	
	private final static OperationType _singleton;
	/**
	 * Names Operation as the one class this type is registered for.
	 */
	private final static String[] _associatedClassNames;
	
	//
	// CONSTRUCTOR
	//
	
	static
	{
		_singleton = new OperationType();
		_associatedClassNames = new String[]
		{
			"mx.org.cydemex.gaceta.library.operation.Operation"
		};
	}
	
	private OperationType()
	{
		// The STRING column holds the id written by javaToSqlArg and read back by resultToSqlArg.
		super(SqlType.STRING, new Class<?>[0]);
	}

	protected OperationType(SqlType sqlType, Class<?>[] classes) 
	{
		super(sqlType, classes);
	}
		
	/**
	 * Return the only instance.
	 */
	public static OperationType getSingleton()
	{
		return _singleton;
	}

	//
	// METHODS
	//
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#getAssociatedClassNames()
	 */
	@Override
	public String[] getAssociatedClassNames()
	{
		return _associatedClassNames;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#isAppropriateId()
	 */
	@Override
	public boolean isAppropriateId() 
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#isComparable()
	 */
	@Override
	public boolean isComparable() 
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#isValidForField(java.lang.reflect.Field)
	 */
	@Override
	public boolean isValidForField(Field field) 
	{
		// Accepts fields whose declared type is Operation or a subtype of it.
		return Operation.class.isAssignableFrom(field.getType());
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#getPrimaryClass()
	 */
	@Override
	public Class<?> getPrimaryClass()
	{
		return Operation.class;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#javaToSqlArg(com.j256.ormlite.field.FieldType, java.lang.Object)
	 */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException 
	{
		try
		{
			Operation operation = (Operation) javaObject;
			// instanceof is false for null, so a null field is written as NULL without a separate
			// check. An operation that is not Persistable is also written as NULL, and its id is
			// never stored.
			return operation instanceof Persistable ? operation.getId() : null;
		}
		catch (Exception e)
		{
			// Objects that are not an Operation fail the cast and are rethrown as an SQLException
			// with the cause attached.
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#parseDefaultString(com.j256.ormlite.field.FieldType, java.lang.String)
	 */
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// Column defaults are rejected for this type.
		throw new SQLException("Default values for Operation types are not supported");
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#resultToSqlArg(com.j256.ormlite.field.FieldType, com.j256.ormlite.support.DatabaseResults, int)
	 */
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#sqlArgToJava(com.j256.ormlite.field.FieldType, java.lang.Object, int)
	 */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException 
	{
		// Find this object in the store. Could be one of a number of Operation
		// implementations, but we don't know which one without trying...
		
		String id = (String) sqlArg;
		// Probe order matters: the first DAO that returns a row decides the concrete class. An id
		// present in two tables therefore resolves to the earlier one, e.g. SectionDownload before
		// FolioUpdate.
		Operation result = SectionDownload.getDao().queryForId(id);
		
		if (result == null)
		{
			result = SectionUpdate.getDao().queryForId(id);
			if (result == null)
			{
				result = FolioDownload.getDao().queryForId(id);
				if (result == null)
				{
					result = FolioUpdate.getDao().queryForId(id);
					if (result == null)
					{
						result = null;
					}
				}
			}
		}
		
		// Null when none of the four DAOs knows the id, so the caller sees an empty field rather
		// than an exception.
		return result;
	}
}
