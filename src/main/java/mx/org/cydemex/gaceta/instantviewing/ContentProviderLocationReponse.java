/*
 * Holds the location of a folio's XML and whether it can be viewed instantly, and derives from
 * that location the base URL that its assets resolve against.
 */
package mx.org.cydemex.gaceta.instantviewing;

public class ContentProviderLocationReponse  {

	private String _assetBase;
	private String _folioLocation;
	private boolean _isInstantViewable = false;
	
	public ContentProviderLocationReponse()
	{		
	}
	
	public void setInstantViewable(boolean instantViewable)
	{
		_isInstantViewable = instantViewable;
	}
	
	public boolean getInstantViewable()
	{
		return _isInstantViewable;
	}
	
	public void setFolioLocation(String folioLocation)
	{
		_folioLocation = folioLocation;
		
		calcAssetBase();
	}
	
	public String getAssetBase()
	{
		return _assetBase;
	}
	
	private void calcAssetBase()
	{
		//
		//	Chop off the xml filename, leaving only the base url.
		//
		String[] components = _folioLocation.split("/");
		int numComponents = components.length;
		
		String assetLocationCalc = "";
		
		for (int i = 0; i < numComponents - 1; ++i)
		{
			assetLocationCalc += components[i];
			
			if (i < numComponents - 2)
			{
				assetLocationCalc += "/";
			}	
		}
		_assetBase = assetLocationCalc;
	}

}
