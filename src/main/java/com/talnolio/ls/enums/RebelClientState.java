package com.talnolio.ls.enums;

/**
 * Where a RebelClient stands in taking a seat: a NEW or TIMED_OUT client confirms by e-mail
 * (PENDING) before it becomes ACTIVE.
 */
public enum RebelClientState {
  NEW,
  PENDING,
  TIMED_OUT,
  ACTIVE
}
