package com.lansosdk.box;

interface AudioEncodePadListener {
}
