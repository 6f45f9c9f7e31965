package com.dorlera.badge.bluetooth
