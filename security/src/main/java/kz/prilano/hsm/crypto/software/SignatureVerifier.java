package kz.prilano.hsm.crypto.software;

public abstract class SignatureVerifier {
    
    /**
     * 
     * @param algorithm
     * значение должно быть "gost" или "rsa"
     * @return объект проверки подписи для указанного алгоритма
     */
     static public SignatureVerifier getInstance(String algorithm) {
        // The name must match exactly and is case-sensitive; a null algorithm throws
        // NullPointerException.
        if (algorithm.equals("gost"))
            return new GostSignatureVerifier();
        if (algorithm.equals("rsa"))
            return new  RsaSignatureVerifier();
        throw new IllegalArgumentException("Unknown algorithm: " + algorithm);
       
    }
    
    public abstract boolean verify(byte[] publicKey, byte[] hash, byte[] sign);
  
   
}
