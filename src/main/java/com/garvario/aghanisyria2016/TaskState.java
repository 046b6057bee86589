/*
 * Five states of a background job; the enum carries no behaviour of its own.
 */
package com.garvario.aghanisyria2016;

/**
 * Life of a background job such as a PlaylistStore load or save. Another thread may set
 * CANCELLED while the job runs; the job stops at its next check.
 */
public enum TaskState
{
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
