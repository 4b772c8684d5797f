package ysq.rpac.rpamc.common;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each test starts on an empty store, signed in as a user of org "财务部" in a fresh account, so
 * the Redis keys (prefixed per account) of one test never meet those of another.
 */
public abstract class HostTestBase {
    protected long rootOrg;
    protected long org;
    protected long user;

    @BeforeEach
    void signIn() {
        // The store is reset before orgs are added, so nothing from an earlier test remains.
        Host.reset();
        rootOrg = Host.addOrg("01", "总部", null);
        org = Host.addOrg("0101", "财务部", rootOrg);
        user = Host.addUser("zhangsan", "张三", org);
        // A random account per test, "t" followed by a dashless UUID, keeps each test's Redis keys
        // apart.
        Host.signIn(user, org, "t" + UUID.randomUUID().toString().replace("-", ""));
    }

    /** Saves a row of the entity with the given property/value pairs. */
    protected DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            // kv must alternate String names and values. An odd length throws at the last name,
            // and a non-String name throws ClassCastException.
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * A registered, free robot of this org, as a licensed registration (which the refusing licence
     * service never allows here) would leave it; returns its commtoken.
     */
    protected String robot(String agentNo, String alias) {
        // A fresh token per call, so robots created in one test never share a commtoken.
        String token = UUID.randomUUID().toString();
        save("ysq_rpa_agent", "ysq_agent_no", agentNo, "ysq_agent_alias", alias, "ysq_agent_type", "robot",
                "ysq_comm_token", token, "org", org, "ysq_data_status", "free", "ysq_is_manager", "yes", "ysq_status", "yes");
        return token;
    }
}
