package com.norvevo.api.entity;

import java.io.Serializable;

/**
 * 基础实体类 Overall description
 *
 */
public class BaseEntity implements Serializable{

}
