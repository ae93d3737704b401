package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * This interface provides access to a business object using its name and attributes.
 */
public interface MboRemote
{
    /**
     * returns the name of the MBO
     * 
     * @return string representing the name of the mbo 
     */
    String getName()throws RemoteException;

    /**
     * returns value of the unique ID of the MBO.
     * 
     * @return long value of the unique identifier
     */
    long getUniqueIDValue()throws MXException,RemoteException;

    /**
     * Get the string value of an attibute.
     * 
     * @param attribute attribute name
     * @return string value of an attribute
     */
    String getString(String attribute)throws MXException,RemoteException;

    /**
     * Get the int value of an attibute.
     * 
     * @param attribute attribute name
     * @return int value of an attribute
     */
    int getInt(String attribute)throws MXException,RemoteException;

    /**
     * Get the long value of an attribute.
     * 
     * @param attribute attribute name
     * @return long value of an attribute name
     */
    long getLong(String attribute)throws MXException,RemoteException;

    /**
     * Get the double precision value of an attibute.
     * 
     * @param attribute attribute name
     * @return double value of an attribute
     */
    double getDouble(String attribute)throws MXException, RemoteException;

    /**
     * Get a single precision value of an attirbute.
     * 
     * @param attribute attribute name
     * @return float value of an attribute
     */
    float getFloat(String attribute)throws MXException, RemoteException;

    /**
     * Get a boolean value of an attribute.
     * 
     * @param attribute attribute name
     * @return boolean value of an attribute
     */
    boolean getBoolean(String attribute)throws MXException, RemoteException;

    /**
     * Get a date value of an attribute.
     * 
     * @param attribute attribute name
     * @return Date value of an attribute
     */
    Date getDate(String attribute)throws MXException, RemoteException;
    
    /**
     * return true if the value is null
     * 
     * @param attribute attribute name
     * @return boolean indicating if the value associated with <i>attribute</i> is null
     *         true if the value is null, false otherwise.
     */
    boolean isNull(String attribute)throws MXException,RemoteException;

    /**
     * Set a String value of a field.
     * 
     *@param attribute attribute name
     *@param value string value to be set for the attribute
     */
    void setValue(String attribute, String  value)throws MXException,RemoteException;

    /**
     * Set a String value of a field.
     * 
     *@param attribute attribute name
     *@param value string value to be set for the attribute
     *@param flags options to override validation, access check, and action
     */
    void setValue(String attribute, String  value, long flags)throws MXException,RemoteException;
    /**
     * Set a int value of a field.
     * 
     *@param attribute attribute name
     *@param value int value to be set for the attribute
     */
    void setValue(String attribute, int  value)throws MXException,RemoteException;

    /**
     * Set a int value of a field.
     * 
     *@param attribute attribute name
     *@param value int value to be set for the attribute
     *@param flags options to override validation, access check, and action
     */
    void setValue(String attribute, int  value, long flags)throws MXException,RemoteException;
    /**
     * Set a long value of a field.
     * 
     *@param attribute attribute name
     *@param value long value to be set for the attribute
     */
    void setValue(String attribute, long  value)throws MXException,RemoteException;

    /**
     * Set a long value of a field.
     * 
     *@param attribute attribute name
     *@param value long value to be set for the attribute
     *@param flags options to override validation, access check, and action
     */
    void setValue(String attribute, long  value, long flags)throws MXException,RemoteException;

    /**
     * Set a double value of a field .
     * 
     *@param attribute attribute name
     *@param value double value to be set for the attribute
     */
    void setValue(String attribute, double  value)throws MXException,RemoteException;

    /**
     * Set a double value of a field.
     * 
     *@param attribute attribute name
     *@param value double value to be set for the attribute
     *@param flags options to override validation, access check, and action
     */
    void setValue(String attribute, double  value, long flags)throws MXException,RemoteException;


    /**
     * Set a boolean value of a field.
     * 
     *@param attribute attribute name
     *@param value boolean value to be set for the attribute
     */
    void setValue(String attribute, boolean  value)throws MXException,RemoteException;

    /**
     * Set a boolean value of a field.
     * 
     *@param attribute attribute name
     *@param value boolean value to be set for the attribute
     *@param flags options to override validation, access check, and action
     */
    void setValue(String attribute, boolean  value, long flags)throws MXException,RemoteException;

    /**
     * Set a Date value of a field.
     * 
     *@param attribute attribute name
     *@param value Date value to be set for the attribute
     */
    void setValue(String attribute, Date value)throws MXException,RemoteException;

    /**
     * Set a Date value of a field.
     * 
     *@param attribute attribute name
     *@param value Date value to be set for the attribute
     *@param flags options to override validation, access check, and action
     */
    void setValue(String attribute, Date value, long flags)throws MXException,RemoteException;

    /**
     * Set a null value of a field.
     * 
     *@param attribute attribute name
     */
    void setValueNull(String attribute)throws MXException,RemoteException;

    /**
     * Set a null value of a field.
     * 
     *@param attribute attribute name
     *@param flags options to override validation, access check, and action
     */
    void setValueNull(String attribute, long flags)throws MXException,RemoteException;


    /**
     * Get an associated MboSetRemote.
     * 
     * @param name logical name of the MboSetRemote
     * @return MboSetRemote associated.
     */
    MboSetRemote getMboSet(String name)throws MXException,RemoteException;
    
    /**
     * Get an associated MboSetRemote.  
     * 
     * @param name logical name of the MboSetRemote
     * @param where sql where condition to apply
     * @param orderBy order by condition
     * @return MboSetRemote associated.
     */
    MboSetRemote getMboSet(String name, String where, String orderBy)throws MXException,RemoteException;

    /**
     * returns the MboSetRemote this mbo belongs to.  
     * 
     * @return MboSetRemote associated with this mbo 
     */
    MboSetRemote getThisMboSet()throws RemoteException;

    /** 
     * returns the Owner of an MboRemote.  Owner is the parent
     * MboRemote in a parent child relationship.
     *
     * @return MboRemote owning this mbo 
     *	null if this is not a child
     */
    MboRemote getOwner()throws RemoteException;

    /**
     * Set or clear a state flag on a field.
     * 
     * @param attribute name of the field
     * @param flag state flag to set or clear
     * @param value true to set the flag, false to clear it
     */
    void setFieldFlag(String attribute,long flag, boolean value)throws RemoteException;		

    /**
     * Set or clear a state flag on a list of fields.
     * 
     * @param attribute names of the fields
     * @param flag flag value to clear or set
     * @param newValue true to set the flag, false to clear it
     */
    void setFieldFlag(String attribute[],long flag, boolean newValue)throws RemoteException;

    /**
     * Set or clear a state flag on a list of fields.
     * 
     * @param attribute names of the fields
     * @param compare use this to compare the field
     * @param flag flag value to set or clear
     * @param newValue true to set the flag, false to clear it
     */
    void setFieldFlag(String attribute[],boolean compare, long flag, boolean newValue)throws RemoteException;               
    
    //============ Mbo security and validation ====================

    /**
     * returns the current user context.
     */
    UserInfo getUserInfo()throws RemoteException;

    /**
     * returns the name of the user associated with this Mbo.
     * 
     */
    String getUserName()throws MXException,RemoteException;

    /**
     * returns true if the MBO was added and not marked as toBeDeleted
     * 
     * @return boolean indicating if the MBO was added and not marked for deletion
     *         true if the mbo was added and not marked for deletion
     *         false otherwise
     */
    boolean toBeAdded()throws RemoteException;

    /**
     * returns true if the MBO is marked as toBeDeleted
     * 
     * @return boolean indicating if the MBO was marked for deletion
     *         true if the mbo was marked for deletion
     *         false otherwise
     */
    boolean toBeDeleted()throws RemoteException;

    /**
     * returns true is any field has been changed
     * 
     * @return boolean indicating if any field has been changed
     *         true if field has been modified
     *         false if no field has been modified
     */
    boolean isModified()throws RemoteException;

    
    /**
     * returns true if a field defined by <i>attribute</i> has been changed
     * 
     * @param attribute name of the field
     * @return boolean indicating if the field has been modified
     *         true if field is modified
     *         false if the field has not been modified
     */
    boolean isModified(String attribute)throws MXException,RemoteException;


    /**
     * marks the MBO for deletion.
     */
    void delete()throws MXException,RemoteException;

    /**
     * marks the MBO for deletion.
     * 
     * @param flags flag value defined in MboConstants
     * 
     */
    void delete(long flags)throws MXException,RemoteException;

    /**
     *    Clears the deletion mark of the MBO.
     */
    void undelete()throws MXException,RemoteException;

}
