package ysq.rpac.rpamc.common;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

import host.Host;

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
        Host.reset();
        rootOrg = Host.addOrg("01", "总部", null);
        org = Host.addOrg("0101", "财务部", rootOrg);
        user = Host.addUser("zhangsan", "张三", org);
        Host.signIn(user, org, "t" + UUID.randomUUID().toString().replace("-", ""));
    }
}
