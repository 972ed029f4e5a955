package com.eltenix.analytics.internal.services

/**
 * The timed tasks of the A/B-test flow.
 */
internal interface ITaskService {
    val activationTask: IActivationTask
}
