package net.belnotia.player.billing;

/**
 * Thrown when the market's owned purchases can't be read.
 */
public class IabException extends Exception {
    public IabException(int response, String message) {
        super(new IabResult(response, message).getMessage());
    }
}
