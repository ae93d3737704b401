package psdi.mbo;

/**
 * This interface contains constants that are common to the Mbo and
 * MboSet classes.
 */

public interface MboConstants
{  
   /** The flag to disable validation in MboRemote.setValue() or MboSetRemote.add() */
   public static final long NOVALIDATION = 1L;

   /** The flag to disable access checking in MboRemote.setValue() or MboSetRemote.add() */
   public static final long NOACCESSCHECK = 2L;

   /** The flag to postpone field validation in MboRemote.setValue(). */
   public static final long DELAYVALIDATION = 4L;

   /** The flag to suppress action in MboRemote.setValue(). */
   public static final long NOACTION = 8L;

   /** The flag for setValue to set the value without validation or
    * running an associated action. */
   public static final long NOVALIDATION_AND_NOACTION = NOVALIDATION|NOACTION;

   /** The flag to set a field read only. */
   public static final long READONLY = NOVALIDATION|NOACCESSCHECK|DELAYVALIDATION;

   /** The flag to mark a field as required. */
   public static final long REQUIRED = 128L;   
}
