/*
 * Exercises JobQueueProducer and RobotPendingJobProducer on the fresh account that HostTestBase
 * signs into. Jobs are added with a robot list, a priority and an org. They are then popped by
 * robot number and org, removed by job number, or parked for one robot and claimed back. Every
 * test starts on an empty queue, so the order and null results it asserts depend only on the jobs
 * it adds itself.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import host.Host;
import ysq.rpac.rpamc.common.message.JobQueueProducer;
import ysq.rpac.rpamc.common.message.RobotPendingJobProducer;
import ysq.rpac.rpamc.common.message.model.JobQueueBean;
import ysq.rpac.rpamc.common.model.RpaJobVO;

/** The Redis pending-job queue: a job goes to a robot it names, once, and can be taken back. */
class JobQueueTest extends HostTestBase {
    private final JobQueueProducer queue = JobQueueProducer.getInstance();

    /**
     * Builds the least a queued job needs. fid and jobOrder come from the clocks, and robots is
     * the comma-separated list of dash-wrapped robot numbers that popJob matches against.
     */
    private RpaJobVO job(String jobNo, String robots, String priority, long orgId) {
        RpaJobVO job = new RpaJobVO();
        job.setFid(System.nanoTime());
        job.setJobNo(jobNo);
        job.setExecRobotsNo(robots);
        job.setPriority(priority);
        job.setOrgId(orgId);
        job.setJobTime(new Date());
        job.setJobOrder(System.currentTimeMillis());
        job.setProcCode("invoice");
        return job;
    }

    @Test
    void aJobGoesOnceToARobotItNames() {
        queue.addJob(job("J1", "-PC-001-,-PC-002-", "higher", org), "init");
        // PC-009 is not in J1's list, so it gets null. PC-002 is in the list and takes the job
        // along with the proChange given to addJob. PC-001 is named too but then gets null,
        // because the job is handed out only once.
        assertNull(queue.popJob("-PC-009-", org, true, "robot"));
        JobQueueBean bean = queue.popJob("-PC-002-", org, true, "robot");
        assertEquals("J1", bean.getJobNo());
        assertEquals("init", bean.getProChange());
        assertNull(queue.popJob("-PC-001-", org, true, "robot"));
    }

    @Test
    void anyRobotJobsStayInTheirOrgTreeAndHigherPriorityGoesFirst() {
        long other = Host.addOrg("02", "销售部", null);
        // Neither job names a particular robot, so a robot in rootOrg may take both. Org 02 has no
        // parent, which puts it outside that tree, so it pops nothing. HIGH is added second yet
        // comes out first, because "higher" outranks "middle".
        queue.addJob(job("LOW", "-deptall-", "middle", rootOrg), "");
        queue.addJob(job("HIGH", "-default-", "higher", rootOrg), "");
        assertNull(queue.popJob("-PC-001-", other, true, "robot"));
        assertEquals("HIGH", queue.popJob("-PC-001-", rootOrg, true, "robot").getJobNo());
        assertEquals("LOW", queue.popJob("-PC-001-", rootOrg, true, "robot").getJobNo());
    }

    @Test
    void aRemovedJobIsNotHandedOut() {
        queue.addJob(job("J2", "-PC-001-", "higher", org), "");
        // removeJob needs only the job number; afterwards even the robot J1 named pops null.
        queue.removeJob("J2");
        assertNull(queue.popJob("-PC-001-", org, true, "robot"));
    }

    @Test
    void aParkedJobIsClaimedAndConfirmedOnlyByItsRobot() {
        RobotPendingJobProducer pending = RobotPendingJobProducer.getInstance();
        queue.addJob(job("J3", "-PC-001-", "higher", org), "");
        JobQueueBean bean = queue.popJob("-PC-001-", org, true, "robot");
        // The popped bean is parked for PC-001 under J3. checkHasJob then sees it, and a pop with
        // another job number returns null and leaves it in place. The matching pop takes it out,
        // so checkHasJob turns false.
        pending.pushJob("-PC-001-", "财务1号", "J3", bean, new Date());
        assertTrue(pending.checkHasJob("J3", null));
        assertNull(pending.popJob("-PC-001-", "OTHER"));
        assertNotNull(pending.popJob("-PC-001-", "J3"));
        assertFalse(pending.checkHasJob("J3", null));
    }
}
