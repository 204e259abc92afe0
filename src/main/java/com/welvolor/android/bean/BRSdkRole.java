/*
 * Role snapshot passed to BRSdkApi.onUpRole and the base class of BRSdkPay. It holds a flat set of
 * string fields describing a player's character and server, plus two enums for gender and the
 * event being reported. Every field starts with a non-null default, so a role built with only some
 * setters still has a value in each slot. Setters return this for chaining, and BRSdkPay overrides
 * each one to keep its own type in the chain; a setter added here needs a matching override there.
 */
package com.welvolor.android.bean;

public class BRSdkRole {

    /**
     * Id, level, balance, power, rebirth and time fields default to the text "0", and name-like
     * fields default to the Chinese placeholder that BRSdkPay also uses. All are strings, so
     * nothing here parses or validates them.
     */
    private String roleId = "0";
    private String roleName = "无";
    private String roleLevel = "0";
    private String vipLevel = "0";
    private String serverId = "0";
    private String serverName = "无";
    private String balance = "0";
    private String rolePower = "0";
    private String partyId = "0";
    private String partyName = "无";
    private String reincarnation = "0";
    private String profession = "无";
    /**
     * gender starts as Gender.unknown (value 0) and roleEvent as Event.levelUp (value 4), so a
     * role built without setRoleEvent carries levelUp.
     */
    private Gender gender = Gender.unknown;
    private String createTime = "0";
    private Event roleEvent = Event.levelUp;

    public String getBalance() {
        return balance;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Gender getGender() {
        return gender;
    }

    public String getPartyId() {
        return partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getProfession() {
        return profession;
    }

    public String getReincarnation() {
        return reincarnation;
    }

    public Event getRoleEvent() {
        return roleEvent;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRolePower() {
        return rolePower;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    /**
     * Setters store whatever they receive, including null, which then replaces the default and
     * prints as null in toString.
     */
    public BRSdkRole setBalance(String balance) {
        this.balance = balance;
        return this;
    }

    public BRSdkRole setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    public BRSdkRole setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public BRSdkRole setPartyId(String partyId) {
        this.partyId = partyId;
        return this;
    }

    public BRSdkRole setPartyName(String partyName) {
        this.partyName = partyName;
        return this;
    }

    public BRSdkRole setProfession(String profession) {
        this.profession = profession;
        return this;
    }

    public BRSdkRole setReincarnation(String reincarnation) {
        this.reincarnation = reincarnation;
        return this;
    }

    public BRSdkRole setRoleEvent(Event roleEvent) {
        this.roleEvent = roleEvent;
        return this;
    }

    public BRSdkRole setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public BRSdkRole setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    public BRSdkRole setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public BRSdkRole setRolePower(String rolePower) {
        this.rolePower = rolePower;
        return this;
    }

    public BRSdkRole setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public BRSdkRole setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public BRSdkRole setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, wrapping string fields and gender in single
        // quotes; roleEvent is printed bare by its constant name, e.g. roleEvent=levelUp.
        return "BRSdkRole{" +
                "roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel='" + roleLevel + '\'' +
                ", vipLevel='" + vipLevel + '\'' +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", balance='" + balance + '\'' +
                ", rolePower='" + rolePower + '\'' +
                ", partyId='" + partyId + '\'' +
                ", partyName='" + partyName + '\'' +
                ", reincarnation='" + reincarnation + '\'' +
                ", profession='" + profession + '\'' +
                ", gender='" + gender + '\'' +
                ", createTime='" + createTime + '\'' +
                ", roleEvent=" + roleEvent +
                '}';
    }

    /**
     * Each constant carries an explicit integer from 1 to 7, read through value(); e.g.
     * online.value() is 2. Because the numbers are written out, reordering constants would leave
     * value() unchanged but would change ordinal().
     */
    public enum Event {
        unknown(1),
        online(2),
        create(3),
        levelUp(4),
        toParty(5),//加入帮派
        offline(6),
        other(7);

        int value;

        Event(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Numbering here starts at 0 with unknown, unlike Event, which starts at 1; female.value() is
     * 2.
     */
    public enum Gender {
        unknown(0),
        male(1),
        female(2);

        int value;

        Gender(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
