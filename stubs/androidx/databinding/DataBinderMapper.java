// Stand-in for the data-binding runtime's DataBinderMapper (androidx.databinding:databinding-runtime
// is not served): a mapper names the mappers it depends on.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
