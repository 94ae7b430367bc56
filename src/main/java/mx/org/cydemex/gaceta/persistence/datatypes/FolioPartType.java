/*
 * Maps a FolioPart field to a string column for ORMLite and back. On write, javaToSqlArg stores
 * the part's local storage id. On read, resultToSqlArg fetches the column as a string, and
 * sqlArgToJava resolves it by asking the Article DAO first and the OtherFolioPart DAO second,
 * failing if neither has the id. One shared instance is built in the static block and handed out
 * by getSingleton.
 */
package mx.org.cydemex.gaceta.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.model.OtherFolioPart;

/**
 * Extension to ORMLite that can persist references to
 * {@link FolioPart} objects.
 * 
 */
public class FolioPartType 
	extends BaseDataType 
{
	//
	// CONSTANTS
	//
	
	private final static FolioPartType _singleton;
	/**
	 * Holds one entry, the FolioPart class name this type is registered for.
	 */
	private final static String[] _associatedClassNames;
	
	//
	// CONSTRUCTOR
	//
	
	static
	{
		_singleton = new FolioPartType();
		_associatedClassNames = new String[]
		{
			"mx.org.cydemex.gaceta.model.FolioPart"
		};
	}
	
	private FolioPartType()
	{
		// Values live in a STRING column, which holds the id written by javaToSqlArg and read back
		// by resultToSqlArg.
		super(SqlType.STRING, new Class<?>[0]);
	}

	/**
	 * Lets subclasses choose another SQL type and class list.
	 */
	protected FolioPartType(SqlType sqlType, Class<?>[] classes) 
	{
		super(sqlType, classes);
	}
		
	/**
	 * Return the only instance.
	 */
	public static FolioPartType getSingleton()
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
		// Stored references cannot serve as the table's ID column.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#isComparable()
	 */
	@Override
	public boolean isComparable() 
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#isValidForField(java.lang.reflect.Field)
	 */
	@Override
	public boolean isValidForField(Field field) 
	{
		// Accepts any field whose declared type is FolioPart or a subtype of it.
		return FolioPart.class.isAssignableFrom(field.getType());
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#getPrimaryClass()
	 */
	@Override
	public Class<?> getPrimaryClass()
	{
		return FolioPart.class;
	}

	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#javaToSqlArg(com.j256.ormlite.field.FieldType, java.lang.Object)
	 */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException 
	{
		try
		{
			FolioPart folioPart = (FolioPart) javaObject;
			// A null reference is stored as SQL NULL. Any other part is reduced to its local
			// storage id, and that id must be the key sqlArgToJava later passes to queryForId.
			return folioPart == null ? null : folioPart.getLocalStorageId();
		}
		catch (Exception e)
		{
			// A value that is not a FolioPart fails the cast above and is reported here as an
			// SQLException that carries the original cause.
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.j256.ormlite.field.types.BaseDataType#parseDefaultString(com.j256.ormlite.field.FieldType, java.lang.String)
	 */
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// Declaring a default value for such a column always fails.
		throw new SQLException("Default values for FolioPart types are not supported");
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
		// Find this object in the store. Could be Article
		// or OtherFolioPart, but we don't know which without
		// trying...
		
		String id = (String) sqlArg;
		// Article is tried first, so if both tables hold the same id, the Article row wins.
		FolioPart result = Article.getDao().queryForId(id);
		if (result == null)
		{
			result = OtherFolioPart.getDao().queryForId(id);
			if (result == null)
			{
				// Unlike OperationType, an id that resolves nowhere aborts the read instead of
				// leaving the field null.
				throw new SQLException("Could not find FolioPart for id: " + id);
			}			
		}
		
		return result;
	}
}
