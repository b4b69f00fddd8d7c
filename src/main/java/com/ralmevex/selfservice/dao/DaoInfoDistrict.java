package com.ralmevex.selfservice.dao;

import com.ralmevex.selfservice.ds.DsInfoDistrict;

import java.util.List;

/**
 * Room DAO of the `DsInfoDistrict` table (the districts the user follows); DaoInfoDistrict_Impl
 * implements it.
 */
public interface DaoInfoDistrict {
    List<DsInfoDistrict> getInfoDistricts();

    void insert(DsInfoDistrict district);

    void delete(DsInfoDistrict district);
}
