// Stand-in for the IntelliJ Platform host: marks a notification whose balloon shows its whole content.
package com.intellij.notification.impl

interface NotificationFullContent
