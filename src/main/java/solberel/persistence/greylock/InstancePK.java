/*
 * Identifies an instance by a type name and an instance name, joined as typeName|instanceName.
 * Equality and hash code use only that combined string. For example, new InstancePK("a.B","x")
 * equals new InstancePK("a.B|x"), even though the second reports its instance name as "|x".
 */
package solberel.persistence.greylock;

import java.io.Serializable;

public class InstancePK implements Serializable{

	protected String typeName;
	protected String instanceName;
	protected String pk;

	public InstancePK(String typeName, String instanceName)
	throws InvalidInstancePKException{

		// If either part is null, the constructor throws, and the exception carries both raw
		// values.
		if(typeName == null || instanceName == null){
			throw new InvalidInstancePKException(this, instanceName, typeName);
		}

		this.typeName = typeName;
		this.instanceName = instanceName;
		this.pk = typeName + "|" + instanceName;

	}

	public InstancePK(String id) throws InvalidInstancePKException{

		if(id == null){
			throw new InvalidInstancePKException(this, id);
		}

		this.pk = id;
		int pos = id.indexOf("|");
		// Everything before the first bar is the type name, so "a.B|x" gives "a.B".
		this.typeName = id.substring(0, pos);

		// WATCH OUT!! instanceName starts with the |
		this.instanceName = id.substring(pos, id.length());

	}

	public String getTypeName(){
		return typeName;
	}

	public String getInstanceName(){
		return instanceName;
	}

	public String getPk(){
		return pk;
	}

	public String toString(){
		return getPk();
	}

	public int hashCode(){
		return getPk().hashCode();
	}

	/**
	 * Equal keys have the same combined string.
	 */
	public boolean equals(Object obj){
		if ( !(obj instanceof InstancePK) || !((InstancePK)obj).getPk().equals(getPk())){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * The two-part constructor fills only the instance and type names, and the single-id
	 * constructor fills only pk; the getters for the fields that were not set return null.
	 */
	public static class InvalidInstancePKException extends Exception{

		private String pk, _instanceName, _typeName;
		private final InstancePK instancePK;

		public InvalidInstancePKException(InstancePK pk, String instanceName, String typeName){
			this.instancePK = pk;
			this._instanceName = instanceName;
			this._typeName = typeName;
		}

		public InvalidInstancePKException(InstancePK pk, String id){
			this.instancePK = pk;
			this.pk = id;

		}

		public String getPk(){
			return this.pk;
		}

		public String getInstanceName(){
			return this._instanceName;
		}

		public String getTypeName(){
			return this._typeName;
		}

	}

}
