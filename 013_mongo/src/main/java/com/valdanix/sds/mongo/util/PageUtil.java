/*
 * Maps one zero-based page over several sources read back to back, with arrayCounts[i] rows in
 * source i, into a skip and a limit for each source. Sources the page does not touch get no
 * PageParam.
 */
package com.valdanix.sds.mongo.util;

import java.util.ArrayList;
import java.util.List;

public class PageUtil {
    public static List<PageParam> calPageParams(int[] arrayCounts, int pageNum, int pageSize) {
        int totalCount = 0;
        int totalSkip = pageNum * pageSize;
        List<PageParam> pageParams = new ArrayList<>();
        for (int i = 0; i < arrayCounts.length; i++) {
            totalCount += arrayCounts[i];
            // Example: counts {5,5,5}, pageNum 1 and pageSize 4 give totalSkip 4. Source 0 yields
            // skip 4 and size 1, and source 1 yields skip 0 and size 3. Source 2 computes size -2,
            // so it is left out.
            if (totalCount > totalSkip) {
                int skip = arrayCounts[i] - (totalCount - totalSkip);
                skip = skip < 0 ? 0 : skip;
                int pSize;
                if ((totalCount - totalSkip) <= pageSize) {
                    pSize = arrayCounts[i] - skip;
                } else {
                    pSize = arrayCounts[i] - (totalCount - totalSkip - pageSize);
                    pSize = pSize > pageSize ? pageSize : pSize;
                }

                if (pSize > 0) {
                    pageParams.add(new PageParam(skip, pSize, i));
                }
            }
        }
        return pageParams;
    }

    public static class PageParam {
        private int skip;
        private int pageSize;
        private int index;

        public PageParam(int skip, int pageSize, int index) {
            this.skip = skip;
            this.pageSize = pageSize;
            this.index = index;
        }

        public int getSkip() {
            return skip;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getIndex() {
            return index;
        }
    }
}
