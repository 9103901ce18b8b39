/*
 * Fetches every page of a fully-digital invoice query and concatenates the rows. It fails with a
 * business exception on the first unsuccessful page.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;

/**
 * 数电发票的分页查询：逐页查询，合并全部结果
 */
public final class AllEleQueryListHelper {

    private static final int PAGE_SIZE = 50;

    private AllEleQueryListHelper() {
    }

    public static <T> List<T> getAllList(String taxNo, AllEleQueryInvoiceBodyDTO query, Class<T> clazz) {
        List<T> all = new ArrayList<>();
        query.setPageSize(PAGE_SIZE);
        int total;
        int page = 0;
        // Mutates the caller's query by setting page size and page number. The loop re-reads
        // totalElement on each page and stops once the pages fetched cover it: with total 120,
        // pages 1, 2 and 3 are requested, since 2*50=100 < 120 but 3*50=150 is not.
        do {
            query.setPage(++page);
            AllEleResponseListDTO<T> response = AllEleServiceHelper.doPostList(taxNo, query, clazz);
            if (!response.getSuccess()) {
                throw new KDBizException(response.getDescription());
            }
            all.addAll(response.getData());
            total = response.getTotalElement();
        } while (page * PAGE_SIZE < total);
        return all;
    }
}
