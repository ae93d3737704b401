package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/* A StatefulMboRemote is an Mbo which has a status that can be changed.
 */
public interface StatefulMboRemote extends MboRemote
{		 
	/** 
     * Change the current status of the mbo.
	 *
	 * @param newStatus - new status of entity
	 * @param statusDate - date of the status change
	 * @param memo - memo for the status change
     */
    void changeStatus(String newStatus, Date statusDate, String memo)throws MXException,RemoteException;
	
	/** 
     * Change the current status of the mbo.
	 *
	 * @param newStatus - new status for the mbo
	 * @param statusDate - date of the status change
	 * @param memo - memo for the status change
	 * @param flags - flags which can affect the operation
	 *
	 * @see MboConstants
     */
    void changeStatus(String newStatus, Date statusDate, String memo, long flags)throws MXException,RemoteException;


}
