/*
 * Adapts a Digest to the JCA MessageDigest interface by forwarding reset, update and final calls
 * to it, and lets callers release that digest through close(). Each nested class fixes one
 * algorithm by passing its own number to GammaGost3411Digest. Its clone() gives the copy a
 * separate digest made by the copy constructor from the current one, so the original and the copy
 * can be continued independently.
 */
package kz.prilano.jce.provider;

import java.security.MessageDigest;

import kz.prilano.crypto.Digest;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.jce.exception.CSPException;

public class JDKMessageDigest
    extends MessageDigest
	implements AutoCloseable
{
    /**
     * Package-visible so that the nested classes can replace it in clone(); close() releases it
     * only when it is a GammaGost3411Digest.
     */
    Digest  digest;

    protected JDKMessageDigest(
    	Digest digest)
    {
        // The JCA algorithm name is taken from the digest, so a null digest fails here.
        super(digest.getAlgorithmName());
        
        this.digest = digest;
    }

    @Override
	public void engineReset()
    {
        digest.reset();
    }

    @Override
	public void engineUpdate(
        byte    input)
    {
        digest.update(input);
    }

    @Override
	public void engineUpdate(
        byte[]  input,
        int     offset,
        int     len)
    {
        digest.update(input, offset, len);
    }

    @Override
	public byte[] engineDigest()
    {
        // The output length comes from the digest, and doFinal writes the whole result starting at
        // offset 0.
        byte[] digestBytes = new byte[digest.getDigestSize()];

        digest.doFinal(digestBytes, 0);

        return digestBytes;
    }
    
    static public class GOST3411
            extends JDKMessageDigest  implements Cloneable
        {
            public GOST3411()
    		throws CSPException
            {
                super(new GammaGost3411Digest(32797));
            }

            @Override
			public Object clone()
                throws CloneNotSupportedException
            {
            	// A fresh instance is built instead of calling super.clone(). Its own digest is
            	// closed first, and only then is the field pointed at a copy of this object's
            	// digest.
            	GOST3411 d = new GOST3411();
            	d.close(); // the digest its constructor made
            	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
                return d;
            }
        }

    static public class GOST3411_2012_512
    extends JDKMessageDigest  implements Cloneable
    {
        public GOST3411_2012_512()
		throws CSPException
        {
            super(new GammaGost3411Digest(32803));
        }

        @Override
		public Object clone()
            throws CloneNotSupportedException
        {
			GOST3411_2012_512 d = new GOST3411_2012_512();
			d.close(); // the digest its constructor made
        	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
            return d;
        }
    }

    static public class GOST3411_2012_256
    extends JDKMessageDigest  implements Cloneable
    {
        public GOST3411_2012_256()
		throws CSPException
        {
            super(new GammaGost3411Digest(32802));
        }

        @Override
		public Object clone()
            throws CloneNotSupportedException
        {
			GOST3411_2012_256 d = new GOST3411_2012_256();
			d.close(); // the digest its constructor made
        	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
            return d;
        }
    }

    static public class SHA1
            extends JDKMessageDigest  implements Cloneable
        {
            public SHA1()
    		throws CSPException
            {
                super(new GammaGost3411Digest(32772));
            }

            @Override
			public Object clone()
                throws CloneNotSupportedException
            {
            	// super.clone() copies the field by reference, so the copy constructor is needed
            	// to keep the two objects from sharing one digest.
            	SHA1 d = (SHA1)super.clone();
            	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
                return d;
            }
        }

    static public class SHA256
            extends JDKMessageDigest  implements Cloneable
        {
            public SHA256()
    		throws CSPException
            {
                super(new GammaGost3411Digest(32780));
            }

            @Override
			public Object clone()
                throws CloneNotSupportedException
            {
            	SHA256 d = (SHA256)super.clone();
            	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
                return d;
            }
        }
    
    static public class TUMAR
    extends JDKMessageDigest  implements Cloneable
    {
        public TUMAR()
		throws CSPException
        {
            super(new GammaGost3411Digest(32796));
        }

        @Override
		public Object clone()
            throws CloneNotSupportedException
        {
        	TUMAR d = (TUMAR)super.clone();
        	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
            return d;
        }
    }
    
    static public class CRYPTOPRO
    extends JDKMessageDigest  implements Cloneable
    {
        public CRYPTOPRO()
		throws CSPException
        {
            super(new GammaGost3411Digest(32789));
        }

        @Override
		public Object clone()
            throws CloneNotSupportedException
        {
        	CRYPTOPRO d = (CRYPTOPRO)super.clone();
        	d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
            return d;
        }
    }

	@Override
	public void close()
	{
		// Only GammaGost3411Digest instances are closed; any other digest, and a null field, are
		// left untouched.
		if (digest != null && digest instanceof GammaGost3411Digest)
			((GammaGost3411Digest) digest).close();
	}
}
