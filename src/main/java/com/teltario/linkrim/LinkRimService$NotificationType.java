package com.teltario.linkrim;

enum LinkRimService$NotificationType 
{ 
	PHONE_CALL, 
	LOW_BATTERY
}
