/*
 * Adds nothing to GammaErrorId and only gives this package its own subtype.
 */
package kz.prilano.crypto.pcsc.jacarta;

import kz.prilano.crypto.pcsc.GammaErrorId;

public class GammaJaCartaErrorId extends GammaErrorId {
}
