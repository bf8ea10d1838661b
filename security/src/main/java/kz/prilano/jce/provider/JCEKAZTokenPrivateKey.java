/*
 * Represents a key held on a KAZToken by keeping the token, key name, algorithm number, password
 * and a key-file map. As an ECPrivateKey it carries no key material: S and the parameters are null
 * and the encoding is an empty array. Only getIdKey combines fields, resolving the name through
 * the map.
 */
package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import kz.prilano.crypto.pcsc.kztoken.KzTokenMapKeyFile;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;

public class JCEKAZTokenPrivateKey implements ECPrivateKey {
    private TokenKzToken token;
    private int algId;
    private String password;
    private String name;
    private KzTokenMapKeyFile mapKeyFile;

    public JCEKAZTokenPrivateKey(TokenKzToken token, String name, int algId, String password, KzTokenMapKeyFile mapKeyFile) {
        this.token = token;
        this.algId = algId;
        this.password = password;
        this.name = name;
        this.mapKeyFile = mapKeyFile;
    }

    public TokenKzToken getToken() {
        return token;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    /**
     * Looks up this key's name in the map supplied at construction; if that map is null, this call
     * throws NullPointerException.
     */
    public byte getIdKey() {
        return this.mapKeyFile.getIdElement(name);
    }

    @Override
    public BigInteger getS() {
        return null;
    }

    @Override
    public String getAlgorithm() {
        return "ECGAMMAKEY";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return new byte[0];
    }

    @Override
    public java.security.spec.ECParameterSpec getParams() {
        return null;
    }
}
