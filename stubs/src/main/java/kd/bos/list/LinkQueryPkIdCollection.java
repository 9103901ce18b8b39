// Stand-in of the Kingdee platform (kd.bos): the primary keys a list was opened to show (a linked query).
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
