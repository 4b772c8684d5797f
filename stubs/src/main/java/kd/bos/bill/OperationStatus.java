// Stand-in for the host platform: whether a bill is new, edited or viewed.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
