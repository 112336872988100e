package com.vallevex.wifione.model;

/**
 * Profile fields plus the inherited statusCode. Strings stay null and ints stay 0 until set, so an
 * unset value cannot be told from a real zero.
 */
public final class UserInfo2 extends BaseResponse {
    private String nickname;
    private String email;
    private String phone;
    private int level;
    private int points;
    private int rank;
    private int age;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }
}
