/*
 * Checked exception, so callers must catch or declare it; message optional.
 */
package net.belnotia.player.error;

public class PlayerException extends Exception
{

  /**
   * Detail message stays null.
   */
  public PlayerException()
  {
    super();
  }

  public PlayerException(String message)
  {
    super(message);
  }

}
