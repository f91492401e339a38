package com.cytetec.pro.data.model.base

/**
 * Marks the records that share one mixed list in the catalogue and provider screens.
 */
interface IHasId
