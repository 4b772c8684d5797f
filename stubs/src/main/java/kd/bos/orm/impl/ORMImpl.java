// Stand-in for the host platform: the default object-relational layer.
package kd.bos.orm.impl;

import kd.bos.orm.ORM;

public class ORMImpl extends ORM {
}
