/*
 * Copies the elements of an iterable into a list. It returns the shared empty list for no
 * elements, an immutable singleton list for one, and the mutable ArrayList for two or more.
 */
package collect;

import collectionsupport.EmptyListHolder;
import runtime.ReflectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ListUtils extends SignatureHelper {
    /**
     * Reads the input once through its iterator. Callers must not assume the result can be
     * changed, since the empty and one-element results cannot.
     */
    public static final List toList(ApplicationPolicyExtApplier iterable) {

        ArrayList arrayList = new ArrayList();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            arrayList.add(next);
        }
        List list = arrayList;
        int size = list.size();
        if (size != 0) {
            if (size != 1) {
                return list;
            }
            List singletonList = Collections.singletonList(list.get(0));
            ReflectionUtils.checkExpressionNotNull(singletonList, "java.util.Collections.singletonList(element)");
            return singletonList;
        }
        return EmptyListHolder.INSTANCE;
    }
}
