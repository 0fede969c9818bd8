package com.milavio.interfaces;

public interface ICheckboxClickListener {
    void onCheckBoxClick();
}
