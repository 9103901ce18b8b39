// Stand-in of the Kingdee platform (kd.bos): how DataSet.join keeps unmatched rows.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
