package com.fenvimex.purchase;

/**
 * Supplies the market's public key (Base64 of the X.509 key) and the key the stored purchase
 * records are encoded with.
 */
public interface PublicKeyProvider
{
	public String getPublicKey() throws Exception;

	public String getEncodeKey();
}
