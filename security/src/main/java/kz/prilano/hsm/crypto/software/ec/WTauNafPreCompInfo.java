package kz.prilano.hsm.crypto.software.ec;

/**
 * Class holding precomputation data for the WTNAF (Window
 * <code>&#964;</code>-adic Non-Adjacent Form) algorithm.
 */
class WTauNafPreCompInfo implements PreCompInfo {

    /**
     * Array holding the precomputed <code>ECPoint.F2m</code>s used for the
     * WTNAF multiplication.
     */
    private ECPoint.F2m[] preComp = null;

    /**
     * Constructor for <code>WTauNafPreCompInfo</code>.
     */
    WTauNafPreCompInfo(ECPoint.F2m[] preComp) {
        // The array is kept as given, not copied, and getPreComp returns that same array, so
        // changes made through either reference are shared.
        this.preComp = preComp;
    }

    /**
     * Returns the array holding the precomputed <code>ECPoint.F2m</code>s used
     * for the WTNAF multiplication.
     * 
     * @return the precomputed <code>ECPoint.F2m</code>s.
     */
    protected ECPoint.F2m[] getPreComp() {
        return preComp;
    }
}
