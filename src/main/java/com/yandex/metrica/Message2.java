package com.yandex.metrica;

abstract class Message2 {
    private String name;
    private String key;
    private byte[] payload;
    private int state = 1;
    private int kind;
    private byte[] extra;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public abstract boolean isValid();

    public abstract boolean isReady();

    public int getState() {
        return state;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        state = 2;
        this.payload = payload;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public byte[] getExtra() {
        return extra;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
