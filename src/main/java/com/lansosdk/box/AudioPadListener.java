package com.lansosdk.box;

interface AudioPadListener {
}
