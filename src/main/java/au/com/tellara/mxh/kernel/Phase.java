package au.com.tellara.mxh.kernel;

/** When a row applies: a BUILD boot applies RUNTIME and BUILD rows, a RUNTIME boot only RUNTIME rows. */
public enum Phase { RUNTIME, BUILD }
