package mx.org.cydemex.gaceta.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/** 
 * Value object for an entitlement.
 */
public class Entitlement
{
	public String productId = null;			// product id this entitlement is for
	public String type = null;				// type of entitlement
	public String subscriberId = null;		// id of who this entitlement is vended to
	public String subscriberType = null;	// what the subscriber id is
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("productId", productId)
			.add("type", type)
			.add("subscriberId", subscriberId)
			.add("subscriberType", subscriberType)
			.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Uses the same four fields as equals so that equal objects hash alike. Add any new field
		// to both.
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object)
	{
		boolean equals = false;
		
		// instanceof is false for null, so equals(null) returns false. Subclass instances can
		// compare equal to this class.
		if (object instanceof Entitlement)
		{
			Entitlement entitlement = (Entitlement) object;
			
			// Objects.equal treats two null fields as equal.
			equals = 
				Objects.equal(this.productId, entitlement.productId) &&
				Objects.equal(this.type, entitlement.type) &&
				Objects.equal(this.subscriberId, entitlement.subscriberId) &&
				Objects.equal(this.subscriberType, entitlement.subscriberType);
		}
		
		return equals;
	}

}
