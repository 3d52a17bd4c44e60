package com.pelvitec.asimov.ocengine;

/**
 * <p>Enumerates the types of engine commands and their integer codes.</p>
 *
 */
public enum OCEngineCommand
{

   /**
    * <p>Starts OC client.</p>
    *
    */
   START(1),

   /**
    * <p>Stops OC client.</p>
    *
    */
   STOP(2),

   /**
    * getCode exposes these numeric codes, not the ordinal. Keep each code unique.
    */
   RESET(3),

   SLIENT_START(4);

   /**
    * <p>The code of the command.</p>
    *
    */
   private int code;

   /**
    * <p>Creates a new command that has the code given.</p>
    *
    * @param code The code of the command.
    */
   OCEngineCommand(final int code)
   {
      this.code = code;
   }

   /**
    * <p>Get the command as an integer</p>
    *
    * @return The integer form
    */
   public final int getCode()
   {
      return this.code;
   }
}
