package com.ralmevex.selfservice.dao;

import com.ralmevex.selfservice.ds.DsUser;

import java.util.List;

/**
 * Room DAO of the `User` table; DaoUser_Impl implements it.
 */
public interface DaoUser {
    void insert(DsUser... user);

    void delete(DsUser user);

    void update(DsUser user);

    void deleteAllUsers();

    DsUser getUser();

    List<DsUser> getAllUsers();
}
