package ysq.rpac.rpamc.common.status.job.utils;

/**
 * Settings of the job status queues.
 */
public class JobStatusConfigs {

    /**
     * Changing threadNum moves jobs to other partitions. Changes already waiting in a partition at
     * or above the new count are no longer read by popCahche.
     */
    private JobStatusConfigs() {
    }

    /**
     * Number of JobStatusCache partitions (0 .. threadNum-1). All changes of one job go to the
     * same partition.
     */
    public static final int threadNum = 4;

    /**
     * How often a change that failed is queued again before it is dropped.
     */
    public static final int MAX_REDO_TIMES = 3;
}
