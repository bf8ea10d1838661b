package kz.prilano.hsm.crypto.software.ec;

/**
 * Interface for classes storing precomputation data for multiplication
 * algorithms.
 */
interface PreCompInfo {
}
