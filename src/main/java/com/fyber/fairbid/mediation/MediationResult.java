package com.fyber.fairbid.mediation;

/**
 * Base type of the outcome of a mediation request, handed to a cached ad when it is shown.
 */
public abstract class MediationResult {
}
