package com.fendedex.backup.library
