package com.renvetor.app
