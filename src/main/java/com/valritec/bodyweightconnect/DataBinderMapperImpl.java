/*
 * Supplies the data binding framework with a mapper whose only shown behaviour is to report the
 * base adapters library mapper as its single dependency.
 */
package com.valritec.bodyweightconnect;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Empty key table, created with zero initial capacity.
   */
  private static final SparseIntArray sKeys = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
    dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return dependencies;
  }
}
