// Stand-in for TACZ's gun item interface: the mark of a TACZ gun.
package com.tacz.guns.api.item

interface IGun
