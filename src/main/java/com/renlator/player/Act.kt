package com.renlator.player

/** Player actions that Net.action maps keys to; PlayerActivity.dispatchKeyEvent's branches follow this order. */
enum class Act { PREV, NEXT, NAV, VOL_UP, VOL_DOWN, MUTE, LAST, ASPECT, GUIDE, OK, CHANNELS, INFO, BACK, MENU, DIGIT, LIST, WIN_NEXT, WIN_PREV, NONE }
