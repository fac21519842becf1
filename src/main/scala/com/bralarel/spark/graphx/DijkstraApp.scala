package com.bralarel.spark.graphx

import scala.io.Source

import org.apache.commons.lang.{StringUtils, SystemUtils}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.graphx.{Edge, EdgeContext, Graph, VertexId, VertexRDD}
import org.graphstream.graph.implementations.{AbstractEdge, SingleGraph, SingleNode}

/**
  * 基于GraphX实现Dijkstra最短路径.
  */
//noinspection ScalaDocUnknownTag
object DijkstraApp {
  
  val appName = this.getClass.getSimpleName
  
  val charset = "UTF-8"
  
  /**
    * 通过指定起始点坐标与目标点坐标，求在起始时间内样本路网中最短路径和行驶秒数.
    *
    * @param vertexPath 顶点路径
    * @param edgePath 边/边数据路径
    * @param startAddrId 起始点坐标
    * @param stopAddrId 目标点坐标
    * @param graphShow 是否展示图形
    * @return (stopAddrId, 地址名称, 行驶秒数, 最短路径坐标)
    *         <br/>实际返回值会包含各个中间点信息, 此处按需求仅返回目标点结果.
    */
  def getShortestPath(vertexPath: String, edgePath: String,
                      startAddrId: Long, stopAddrId: Long,
                      graphShow: Boolean = false): (Long, String, Double, List[Long]) = {
    
    /* 1. 初始化SparkContext */
    val conf = new SparkConf().setAppName(appName)
    // 本地模式运行
    if(SystemUtils.IS_OS_WINDOWS) {
      // 本地模式运行时，将HADOOP_HOME或hadoop.home.dir设置为本地含有bin/winutils.exe的hadoop根目录
      System.setProperty("hadoop.home.dir", "D:\\softs\\developer\\apache\\yarn-tutorial\\hadoop-2.9.2")
      // Only on Windows is the master forced to local; elsewhere it must come from the submit
      // configuration.
      conf.setMaster("local[*]")
    }
    val sc = new SparkContext(conf)
    sc.setLogLevel("OFF")
    
    /*
     * 2. 构建图
     */
    // 创建节点RDD
    val addrs = if(StringUtils.isEmpty(vertexPath)) getAddrs() else getAddrs(vertexPath)
    // An empty vertexPath or edgePath falls back to the default file paths, not to the test
    // arrays.
    val vertices = sc.makeRDD(addrs)
    // 创建边RDD
    val routes = if(StringUtils.isEmpty(edgePath)) getRoutes() else getRoutes(edgePath)
    val edges = sc.makeRDD(routes)
    // 构建初始图
    val initGraph: Graph[String, Double] = Graph(vertices, edges)
    
    // 可视化初始图
    if(graphShow) {
      val initGraphViz = new SingleGraph(appName)
      initGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
      initGraphViz.setAttribute("ui.quality")
      initGraphViz.setAttribute("ui.antialias")
      for ((id, name) <- initGraph.vertices.collect) {
        initGraphViz.addNode[SingleNode](id.toString).addAttribute("ui.label", s"$id. $name")
      }
      for (Edge(srcId, dstId, attr) <- initGraph.edges.collect) {
        val srcIdStr = srcId.toString
        val dstIdStr = dstId.toString
        val attrStr = attr.toString
        // The edge id is "src-dst", which stays unique only while each ordered pair has one edge;
        // the true flag makes the edge directed.
        initGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
      }
      initGraphViz.display()
      println("==== 展示初始图 ====")
    }
    
    // 求最短路径
    val spGraph: Graph[(String, List[Any]), Double] = dijkstra(initGraph, startAddrId)
    
    // 可视化最短图
    if(graphShow) {
      val spGraphViz = new SingleGraph(appName)
      spGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
      spGraphViz.setAttribute("ui.quality")
      spGraphViz.setAttribute("ui.antialias")
      // Here name is the (name, List(dist, path)) tuple, so the label shows the distance and path
      // too.
      for ((id, name) <- spGraph.vertices.collect) {
        spGraphViz.addNode[SingleNode](id.toString).addAttribute("ui.label", s"$id. $name")
      }
      for (Edge(srcId, dstId, attr) <- spGraph.edges.collect) {
        val srcIdStr = srcId.toString
        val dstIdStr = dstId.toString
        val attrStr = attr.toString
        spGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
      }
      spGraphViz.display()
      println("==== 展示最短图 ====")
    }
    
    // 获取StopId对应结果(应对inf:Int.MaxValue场景); 由于是联通图, 实际返回值会包含各个中间点信息, 此处按需求仅返回目标点结果
    val sp = spGraph.vertices.filter(_._1 == stopAddrId).collect
    sc.stop()
    if(sp.length > 0) {
      val vertex = sp(0)
      val stopId: Long = vertex._1
      val stopName: String = vertex._2._1
      // The second attribute is the tail of (visited, dist, path), so index 0 is the distance and
      // index 1 the path. An unreachable stop returns Double.MaxValue with an empty path.
      val durat: Double = vertex._2._2(0).asInstanceOf[Double]
      val addrList: List[Long] = vertex._2._2(1).asInstanceOf[List[Long]]
      (stopId, stopName, durat, addrList ::: List(stopAddrId))
    } else {
      (0, null, 0, null)
    }
  }
  
  /**
    * Dijkstra's one-to-all shortest path algorithm.
    * The resulting graph has an associated vertex property of
    * type (String, List[Any]), which is the vertex name together with the distance and list of vertexIds
    * along the shortest path from the origin.
    *
    * @param graph the graph on which to compute SSSP
    * @param origin the vertex to measure all others from
    *
    * @return the graph with vertex attributes
    *         containing the path distance and list of verteices on the shortest path from the origin
    */
  private def dijkstra(graph: Graph[String, Double], origin: VertexId) = {
    // Initialize the graph such that all vertices except the root have distance infinity.
    var g = graph.mapVertices[(Boolean, Double, List[VertexId])]( (vid, vname) => {
      (false, if(vid == origin) 0 else Double.MaxValue, List[VertexId]())
    })
    
    /* 顶点总数, 作为循环的上限值, 以保障算法的完整应用. */
    val vertexCount = graph.vertices.count - 1
    
    // Runs vertexCount + 1 passes, i.e. once per vertex, and each pass marks exactly one vertex
    // visited. Each pass runs a filter/fold job and an aggregateMessages over the whole graph.
    for (i <- 0L to vertexCount) {
      // Get the unvisited vertex that minimizes the distance
      // 获得当前集合中distance最小的顶点currentVertexId
      val currentVertexId: VertexId = g.vertices
        .filter { case (_, (visited, _, _)) => !visited }
        .fold((0L, (false, Double.MaxValue, List[VertexId]())))((a, b) =>
          if (a._2._2 < b._2._2) a else b)
        ._1
      
      // Send a message across the edges leaving the current vertex
      def sendMessage(edge: EdgeContext[(Boolean, Double, List[VertexId]), Double, (Double, List[VertexId])]): Unit = {
        // Only edges leaving the vertex picked in this pass send, and only towards their
        // destination, so edges are directed and a path can only follow them forward.
        if (edge.srcId == currentVertexId) {
          // The path carried is the sender's path plus the sender, never the receiver. For origin
          // 1 and edge 1->2 of weight 7, vertex 2 receives (7.0, List(1)). From an unreachable
          // sender, Double.MaxValue + weight rounds back to Double.MaxValue, so unreachable
          // vertices keep that value.
          edge.sendToDst((edge.srcAttr._2 + edge.attr, edge.srcAttr._3 :+ edge.srcId))
        }
      }
      
      // Merge Message function to merged between multiple message that were sent to the same vertex
      def mergeMessage(m1: (Double, List[VertexId]), m2: (Double, List[VertexId])) = {
        // Determine the shortest distance and take that
        if (m1._1 < m2._1) m1 else m2
      }
      
      // The distance of all vertices to the origin is updated to the smaller
      // value of (its current distance) or (distance to the origin through the current vertex)
      val newDistances: VertexRDD[(Double, List[VertexId])] =
        // Vertices with no in-edge from the current vertex get no message; the outer join below
        // substitutes (Double.MaxValue, empty path) for them.
        g.aggregateMessages(sendMessage, mergeMessage)
      
      // g2: (Boolean, Double, List[VertexId])
      val g2 = g.outerJoinVertices(newDistances)((vid, vd, newSum) => {
        // newSum: Option[(Double, List[VertexId])]
        val newSumVal = newSum.getOrElse((Double.MaxValue, List[VertexId]()))
        (vd._1 || vid == currentVertexId, // true if either the vertex has already been visited or it is the current vertex
          math.min(vd._2, newSumVal._1),  // the min between the current distance and the new distance computed in this iteration
          if (vd._2 < newSumVal._1) vd._3 else newSumVal._2 ) // keep the list with the minimum distance
        }
      )
      // In that join a tie in distance keeps the new path, because the old one is kept only when
      // strictly shorter.
      g = g2
    }
    
    // graph的vertices属性集合中包含: name属性与最短路径属性(dist, list)
    graph.outerJoinVertices(g.vertices)((vid, vd, dist) =>
      (vd, dist.getOrElse((false, Double.MaxValue, List[VertexId]()))
        .productIterator.toList.tail
      )
    )
  }
  
  /**
    * 从路径文件加载顶点集数据.
    *
    * @param path 路径文件地址
    * @return 顶点集
    */
  private def getAddrs(path: String = "src/main/resource/graphx/shortpath/warehouses.txt"): Array[(Long, String)] = {
    val arr = scala.collection.mutable.ArrayBuffer[(Long, String)]()
    val source = Source.fromFile(path, charset)
    val lines = try source.getLines.toArray finally source.close()
    for(line <- lines) {
      // resolve each line
      val fields = line.split(",", 2)
      arr += ((fields(0).toLong, fields(1)))
    }
    println("==== addr size:" + arr.size)
    arr.toArray
  }
  
  /**
    * 从路径文件加载边/边数据.
    *
    * @param path 路径文件地址
    * @return 边/边数据集
    */
  private def getRoutes(path: String = "src/main/resource/graphx/shortpath/routes.txt"): Array[Edge[Double]] = {
    val arr = scala.collection.mutable.ArrayBuffer[Edge[Double]]()
    val source = Source.fromFile(path, charset)
    val lines = try source.getLines.toArray finally source.close()
    for(line <- lines) {
      // 使用","号分割字符串, 分割成三个字段
      val fields = line.split(",", 3)
      arr += Edge(fields(0).toLong, fields(1).toLong, fields(2).toDouble)
    }
    println("==== route size:" + arr.size)
    arr.toArray
  }
  
  /**
    * 测试用顶点集数据.
    *
    * @return 测试用顶点集数据
    */
  private def getTestAddrs() = {
    Array((1L, "北京"), (2L, "石家庄"), (3L, "太原"),
      (4L, "天津"), (5L, "成都"), (6L, "杭州"), (7L, "上海"))
  }
  
  /**
    * 测试用边/边数据.
    *
    * @return 测试用边/边数据
    */
  private def getTestRoutes() = {
    Array(Edge(1L, 2L, 7.0), Edge(1L, 4L, 5.0), Edge(2L, 3L, 8.0), Edge(2L, 4L, 9.0),
      Edge(2L, 5L, 7.0), Edge(3L, 5L, 5.0), Edge(4L, 5L, 15.0), Edge(4L, 6L, 6.0),
      Edge(5L, 6L, 8.0), Edge(5L, 7L, 9.0), Edge(6L, 7L, 11.0)
    )
  }
  
  def main (args: Array[String]) {
    /* 1. 初始化SparkContext */
    val conf = new SparkConf().setAppName(appName)
    // 本地模式运行
    if(SystemUtils.IS_OS_WINDOWS) {
      // 本地模式运行时，将HADOOP_HOME或hadoop.home.dir设置为本地含有bin/winutils.exe的hadoop根目录
      System.setProperty("hadoop.home.dir", "D:\\softs\\developer\\apache\\yarn-tutorial\\hadoop-2.9.2")
      conf.setMaster("local[*]")
    }
    val sc = new SparkContext(conf)
    sc.setLogLevel("OFF")
    
    /*
     * 2. 构建图
     */
    // 创建节点RDD
    val addrs = getAddrs()
    val vertices = sc.makeRDD(addrs)
    // 创建边RDD
    val routes = getRoutes()
    val edges = sc.makeRDD(routes)
    // 构建初始图
    val initGraph: Graph[String, Double] = Graph(vertices, edges)
    val initGraphViz = new SingleGraph(appName)
    initGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
    initGraphViz.setAttribute("ui.quality")
    initGraphViz.setAttribute("ui.antialias")
    for ((id, name) <- initGraph.vertices.collect) {
      initGraphViz.addNode[SingleNode](id.toString).addAttribute("ui.label", s"$id. $name")
    }
    for (Edge(srcId, dstId, attr) <- initGraph.edges.collect) {
      val srcIdStr = srcId.toString
      val dstIdStr = dstId.toString
      val attrStr = attr.toString
      initGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
    }
    initGraphViz.display()
    println("==== 展示初始图 ====")
    
    // Origin 141 and stop 124 below must exist in the default vertex file, or the result is ().
    val spGraph: Graph[(String, List[Any]), Double] = dijkstra(initGraph, 141L)
    val spGraphViz = new SingleGraph(appName)
    spGraphViz.addAttribute("ui.stylesheet", "url(viz-style)")
    spGraphViz.setAttribute("ui.quality")
    spGraphViz.setAttribute("ui.antialias")
    for ((id, name) <- spGraph.vertices.collect) {
      spGraphViz.addNode[SingleNode](id.toString).addAttribute("ui.label", s"$id. $name")
    }
    for (Edge(srcId, dstId, attr) <- spGraph.edges.collect) {
      val srcIdStr = srcId.toString
      val dstIdStr = dstId.toString
      val attrStr = attr.toString
      spGraphViz.addEdge[AbstractEdge](s"$srcIdStr-$dstIdStr", srcIdStr, dstIdStr, true).addAttribute("ui.label", attrStr)
    }
    spGraphViz.display()
    println("==== 展示最短图 ====")
    // 获取StopId对应结果(应对inf:Int.MaxValue场景)
    val sp = spGraph.vertices.filter(_._1 == 124l).collect
    val result = if(sp.length > 0) {
      val vertex = sp(0)
      val stopId: Long = vertex._1
      val stopName: String = vertex._2._1
      val durat: Double = vertex._2._2(0).asInstanceOf[Double]
      val addrList: List[Long] = vertex._2._2(1).asInstanceOf[List[Long]]
      println(vertex._1 + ":" + vertex._2._1 + "=" + vertex._2._2)
      (stopId, stopName, durat, addrList ::: List(124l))
    } else ()
    
    sc.stop()
    println(result)
  }
}
