// Stand-in for the data-binding base adapters' mapper (databinding-adapters is not served); it
// depends on no other mapper.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
