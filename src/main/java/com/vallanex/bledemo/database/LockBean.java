/*
 * Holds one saved lock as a plain value object that DatabaseHelper fills from a locks row and
 * writes back; the ints role and isDefault carry enum ordinals.
 */
package com.vallanex.bledemo.database;

/**
 * 一把保存过的锁：地址、名称、角色、是否默认、车主密码、客人密码和蓝牙名称。
 * 未设置的密码为 ""。
 */
public class LockBean {

    /**
     * Ordinals OWNER 0 and CUSTOMER 1 are also the role byte HostAppService writes to the lock.
     */
    public enum LOCK_ROLE {OWNER, CUSTOMER}

    /**
     * DEFAULT has ordinal 0, the value getDefaultLockBean looks for.
     */
    public enum LOCK_DEFAULT {DEFAULT, NOT_DEFAULT}

    private String address;
    private String name;
    private int role;
    private int isDefault;
    private String password = "";
    private String customerPassword = "";
    private String realName;

    /**
     * Passwords are not parameters; they stay "" until their setters are called.
     */
    public LockBean(String address, String name, int role, int isDefault, String realName) {
        this.address = address;
        this.name = name;
        this.role = role;
        this.isDefault = isDefault;
        this.realName = realName;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRole() {
        return role;
    }

    public int isDefault() {
        return isDefault;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCustomerPassword() {
        return customerPassword;
    }

    public void setCustomerPassword(String customerPassword) {
        this.customerPassword = customerPassword;
    }

    public String getRealName() {
        return realName;
    }
}
