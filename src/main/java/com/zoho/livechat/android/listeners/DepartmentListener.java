package com.zoho.livechat.android.listeners;

import java.util.ArrayList;

import app.chat.Department;

/** The host's request for department availability. */
public interface DepartmentListener {
  void onSuccess(ArrayList<Department> departments);
}
