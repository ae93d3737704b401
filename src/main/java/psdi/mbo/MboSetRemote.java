package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * This inteface provides methods to access a set of business objects.
 */

public interface MboSetRemote
{
	
	/**
	 * returns the name of the set
	 */
	String getName()throws RemoteException;

	/**
	 * returns the Owner of the set.  Owner is the parent
	 * MboRemote in a parent child relationship.
	 *
	 * @return MboRemote which owns this MboSetRemote
	 */
	MboRemote getOwner()throws RemoteException;
	
	/**
	 * gets the number of Mbos in the set
	 */
	int count()throws MXException,RemoteException;
	
	/**
	 * returns true if the set is empty.
	 */
	boolean isEmpty()throws MXException,RemoteException;

	/** Move cursor to the first record in the set and make that the current cursor
	 * position.
	 * 
	 * @return the first Mbo
	 */
	MboRemote moveFirst()throws MXException,RemoteException;

	/** Increase the cursor to the next record in the set and make that the current cursor
	 * position.
	 * 
	 * @return the next Mbo
	 */
	MboRemote moveNext()throws MXException,RemoteException;

	/** Move cursor to the last record in the set and make that the current cursor
	 * position.
	 * 
	 * @return the last Mbo
	 */
	MboRemote moveLast()throws MXException,RemoteException;

	/**
	 * returns the current Mbo.
	 */
	MboRemote getMbo()throws RemoteException;

	/**
	 * gets the mbo at a position
	 * @param index index 
	 */
	MboRemote getMbo(int index)throws MXException,RemoteException;

	/** Adds an MBO to the MboSet.
	 * 
	 * @return the new Mbo
	 */
	MboRemote add()throws MXException,RemoteException;

	/** Adds an MBO to the MboSet.
	 * 
	 * @param flags flag values defined in MboConstants
	 * 
	 * @return the new Mbo
	 */
	MboRemote add(long flags)throws MXException,RemoteException;

	/**
	 * sets the SQL where condition of the set
	 *
	 * @param condition SQL where condition
	 */
	void setWhere(String condition)throws MXException,RemoteException;

	/**
	 * returns where condition defined with setWhere().
	 */
	String getWhere()throws MXException,RemoteException;


	/**
	 * sets the SQL order by condition of the set
	 *
	 * @param conditon SQL order by condition
	 */
	void setOrderBy(String conditon)throws MXException,RemoteException;;

	/**
	 * resets the set so that the next move fetches the records again.
	 */
	void reset()throws MXException,RemoteException;

	/**
	 * saves the Mbos in the set.
	 */
	void save()throws MXException,RemoteException;

	/**
	 * closes the set. 
	 */
	void close()throws MXException,RemoteException;

	/**
	 * marks all mbo's in the set for deletion.
	 * 
	 * @see MboRemote#delete()
	 * @see MboSetRemote#save()
	 */
	void deleteAll()throws MXException,RemoteException;
	

	/** returns the sum of an attribute over the set.
	 */
	double sum(String attribute)throws MXException,RemoteException;

}
