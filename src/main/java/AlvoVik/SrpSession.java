/*
 * Holds the mutable values of one SRP login for the code that runs the handshake; it computes
 * nothing itself. Fields start empty except the hash, group and protocol, which default to SHA-1,
 * defaultGroup and "SRP-6a". Setters store values as given, and modulus and generator are set
 * separately.
 */
package AlvoVik;

import java.math.BigInteger;

/**
 * SRP state of one login: the values sent and received, the derived session key and proofs, and
 * the group parameters agreed with the server.
 */
final class SrpSession {

    /**
     * A group: modulus N and generator g, both hex.
     */
    static final class Group {
        final String modulus;
        final String generator;

        Group(String modulus, String generator) {
            this.modulus = modulus;
            this.generator = generator;
        }
    }

    /**
     * The 1024-bit group of RFC 5054 Appendix A; the client's A is always computed in it.
     */
    static final Group defaultGroup = new Group(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D4982559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B9FC61D2FC0EB06E3",
            "2");

    private String username;
    private String password;
    /**
     * The private exponent is a BigInteger while the public A is text; ServerApi.sendSrpInit takes
     * A as a hex string.
     */
    private BigInteger privateA;
    private String publicA;
    /**
     * B, the session key and both proofs are BigIntegers; M1 reaches ServerApi.sendSrpComplete as
     * hex.
     */
    private BigInteger serverB;
    private String salt;
    private BigInteger sessionKey;
    private BigInteger m1;
    private BigInteger m2;
    // The server must send the same values, or the handshake is retried with the server's.
    private String hashAlgo = "SHA-1";
    private String modulus = defaultGroup.modulus;
    private String generator = defaultGroup.generator;
    private String protocol = "SRP-6a";

    /**
     * The constructor keeps nothing, so every field starts at its declared value.
     */
    SrpSession(Platform platform) {
    }

    /**
     * @return The user of this login, null until the handshake starts.
     */
    String getValue() {
        return username;
    }

    String getUsername() { return username; }
    void setUsername(String username) { this.username = username; }
    String getPassword() { return password; }
    void setPassword(String password) { this.password = password; }
    BigInteger getPrivateA() { return privateA; }
    void setPrivateA(BigInteger privateA) { this.privateA = privateA; }
    String getPublicA() { return publicA; }
    void setPublicA(String publicA) { this.publicA = publicA; }
    BigInteger getServerB() { return serverB; }
    void setServerB(BigInteger serverB) { this.serverB = serverB; }
    String getSalt() { return salt; }
    void setSalt(String salt) { this.salt = salt; }
    BigInteger getSessionKey() { return sessionKey; }
    void setSessionKey(BigInteger sessionKey) { this.sessionKey = sessionKey; }
    BigInteger getM1() { return m1; }
    void setM1(BigInteger m1) { this.m1 = m1; }
    BigInteger getM2() { return m2; }
    void setM2(BigInteger m2) { this.m2 = m2; }
    String getHashAlgo() { return hashAlgo; }
    void setHashAlgo(String hashAlgo) { this.hashAlgo = hashAlgo; }
    String getModulus() { return modulus; }
    void setModulus(String modulus) { this.modulus = modulus; }
    String getGenerator() { return generator; }
    void setGenerator(String generator) { this.generator = generator; }
    String getProtocol() { return protocol; }
    void setProtocol(String protocol) { this.protocol = protocol; }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
