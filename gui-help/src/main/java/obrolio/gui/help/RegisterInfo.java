package obrolio.gui.help;

/**
 * What a decrypted license key says: the product it is for, the major version it covers and the
 * registered user. All stay unset (version 0) while unregistered.
 */
public class RegisterInfo {
	String product;
	float version;
	String user;
}
